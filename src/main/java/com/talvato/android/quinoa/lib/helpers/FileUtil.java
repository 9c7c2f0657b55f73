package com.talvato.android.quinoa.lib.helpers;

import android.util.SparseArray;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *
 * This helper class carries out file handling
 * operations.
 *
 */
public class FileUtil {

    private static final int ONE_KB_BYTES = 1024;
    private static final Tracer TRACER = new Tracer("FileUtil");

    /**
     * Writes a GZIP compressed representation of a file to disk.
     *
     * @param fileLocation  - path of the file to be GZIP compressed
     * @param targetFileLocation  - location to save the compressed file to
     */
    public void zipIt(String fileLocation, String targetFileLocation) {
        // IOExceptions are only traced. The method returns normally, so callers cannot tell that
        // compression failed.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(targetFileLocation);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(fileLocation));
                try {
                    copyStream(bufferedInputStream, gzipOutputStream);
                } finally {
                    bufferedInputStream.close();
                }
            } finally {
                // Closing the gzip stream writes the gzip trailer and closes the file stream under
                // it. The input is closed first, in the inner finally.
                gzipOutputStream.close();
            }
        } catch (IOException e) {
            TRACER.traceError(e);
        }
    }

    /**
     * Example with max 100 and sizes 40, 50, 30, 120, 10 gives groups [40,50], [30], [120], [10].
     * Only the first group has two files, so the 50 file is appended to the 40 file and then
     * deleted.
     */
    public void concatenateGzippedFiles(Collection<File> collFiles, int concatenatedFileMaxSize) {
        /*
         * Concatenates .gz files into groups whose total size stays within concatenatedFileMaxSize
         * (a single file larger than the limit forms its own group).
         *
         * All successive files are appended together as additional gzip streams.
         * When multiple gzip files are concatenated, the resulting file is valid and will decompress to a single file.
         */
        SparseArray<List<File>> concatenatedFileGroups = new SparseArray<>();
        // This is a long so that summed file lengths cannot overflow an int.
        long currentGroupSize = 0;
        int currentGroup = 0;
        for (File file : collFiles) {
            long fileSize = file.length();
            // If the very first file alone exceeds the limit, it goes to group 1 and key 0 stays
            // absent. The loop below visits only the keys that are present.
            if (currentGroupSize + fileSize > concatenatedFileMaxSize) {
                currentGroup++;
                currentGroupSize = fileSize;
            } else {
                currentGroupSize += fileSize;
            }
            List<File> concatenatedFiles = concatenatedFileGroups.get(currentGroup);
            if (concatenatedFiles == null) {
                concatenatedFiles = new ArrayList<>();
                concatenatedFileGroups.put(currentGroup, concatenatedFiles);
            }
            concatenatedFiles.add(file);
        }
        for (int i = 0; i < concatenatedFileGroups.size(); i++) {
            List<File> concatenatedFile = concatenatedFileGroups.valueAt(i);
            // Single-file groups are left untouched on disk.
            if (concatenatedFile != null && concatenatedFile.size() >= 2) {
                concatenateGzippedFiles(concatenatedFile);
            }
        }
    }

    /**
     * The first file is the target and is opened in append mode. The others are appended byte for
     * byte as extra gzip members, which together form a valid multi-member gzip file.
     */
    private void concatenateGzippedFiles(List<File> input) {
        try {
            File outputFile = input.get(0);
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile, true);
            List<FileInputStream> inputStreams = new ArrayList<>();
            for (int i = 1; i < input.size(); i++) {
                File inputFile = input.get(i);
                inputStreams.add(new FileInputStream(inputFile));
            }
            // The streams are read to their end in list order, which keeps the members in the same
            // order as the input.
            SequenceInputStream sequenceInputStream = new SequenceInputStream(Collections.enumeration(inputStreams));
            try {
                copyStream(sequenceInputStream, fileOutputStream);
            } finally {
                sequenceInputStream.close();
                fileOutputStream.close();
            }
            // Inputs are deleted only after the copy and both closes finished without an
            // IOException. If one is thrown, every input file is kept.
            for (int i = 1; i < input.size(); i++) {
                File inputFile = input.get(i);
                inputFile.delete();
            }
        } catch (IOException e) {
            TRACER.traceError(e);
        }
    }

    /**
     * Decompresses a GZIP compressed file to a specified location.
     *
     * @param fileLocation  - path of the GZIP file to be decompressed
     * @param targetFileLocation  - path to save the decompressed file to.
     */
    public void unzipIt(String fileLocation, String targetFileLocation) {
        // As in zipIt, failures are traced and not thrown.
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(fileLocation));
            GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
            try {
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(targetFileLocation)));
                try {
                    copyStream(gzipInputStream, bufferedOutputStream);
                } finally {
                    bufferedOutputStream.close();
                }
            } finally {
                gzipInputStream.close();
            }
        } catch (IOException e) {
            TRACER.traceError(e);
        }
    }

    /**
     * Reads a specified file back into a String.
     *
     * @param fileLocation - the path of the file to be read
     * @return Contents of the file.
     * @throws IOException
     */
    public String readFile(String fileLocation) throws IOException {
        // Bytes are decoded with the platform default charset. An empty file returns an empty
        // string.
        FileInputStream fis = new FileInputStream(new File(fileLocation));

        ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

        byte[] buffer = new byte[ONE_KB_BYTES];

        try {
            for (int read = 0; (read = fis.read(buffer)) != -1; ) {
                fileContent.write(buffer, 0, read);
            }
        } finally {
            fis.close();
        }

        // Decoded once, so a character split across two reads stays whole.
        return new String(fileContent.toByteArray());
    }

    /**
     * Line terminators are stripped. An empty file gives an empty list.
     */
    public List<String> readLinesFromFile(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        FileReader fileReader;
        fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            bufferedReader.close();
        }
        return lines;
    }

    /**
     * Writes a String to a specified file.
     *
     * @param fileLocation - the path of the file to be written
     * @param content      - the contents of the file
     * @throws IOException
     */
    public void writeFile(String fileLocation, String content) throws IOException {
        // If the file already exists, this does nothing, and FileWriter then truncates its
        // content.
        new File(fileLocation).createNewFile();

        BufferedWriter eventFileWriter = new BufferedWriter(new FileWriter(fileLocation));
        StringReader stringReader = new StringReader(content);
        try {
            char[] buffer = new char[ONE_KB_BYTES];

            int length;
            while ((length = stringReader.read(buffer)) != -1) {
                eventFileWriter.write(buffer, 0, length);
            }
        } finally {
            eventFileWriter.close();
        }
    }

    /**
     * Appends a String to a specified file.
     *
     * @param file - the file to be appended to
     * @param content      - the contents to be appended to the file
     * @throws IOException
     */
    public void appendToFile(File file, String content) throws IOException {
        // Opened in append mode, so existing content is kept. A missing file is created.
        FileWriter fileWriter = new FileWriter(file, true);
        BufferedWriter eventFileWriter = new BufferedWriter(fileWriter);
        try {
            eventFileWriter.write(content);
        } finally {
            eventFileWriter.close();
        }
    }

    /**
     * Convenience function to copy data from an input stream to an output stream
     *
     * @param in Input Stream
     * @param out Output Stream
     * @throws IOException
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; the caller owns both.
        byte[] buffer = new byte[1024];
        int read;

        while (( read = in.read(buffer, 0, buffer.length ) ) >= 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Converts a File to type byte[]
     *
     * @param file - the file to be converted
     * @return byte[] from the contents of the file
     * @throws IOException
     */
    public byte[] toByteArray(File file) throws IOException {
        byte[] buffer = new byte[(int) file.length()];

        FileInputStream inputStream = new FileInputStream(file);
        try {
            inputStream.read(buffer);
        } finally {
            inputStream.close();
        }

        return buffer;
    }

    /**
     * Returns a collection of a passed in array of files except for the specified one.
     *
     * @param allFiles - Array containing all files
     * @param fileToIgnore - File to be excluded from allFiles
     * @return the original collection of files with the file specified excluded from them.
     */
    public Collection<File> getFilesExcept(Collection<File> allFiles, File fileToIgnore) {
        // With a null fileToIgnore, the same collection instance is returned, not a copy. Matching
        // uses File.equals, which compares pathnames.
        if (fileToIgnore != null) {
            Collection<File> fileArray = new ArrayList<>();
            for (File file : allFiles) {
                if (!file.equals(fileToIgnore)) {
                    fileArray.add(file);
                }
            }
            return fileArray;
        }
        return allFiles;
    }

    /**
     * Returns a collection of a passed in array of files except for the specified ones.
     *
     * @param allFiles - Array containing all files
     * @param filesToIgnore - Files to be excluded from allFiles
     * @return the original collection of files with the files specified excluded from them.
     */
    public Collection<File> getFilesExcept(Collection<File> allFiles, Collection<File> filesToIgnore) {
        // With a null filesToIgnore, the input collection itself is returned. Otherwise a new list
        // is built, using the ignore collection's own contains.
        if (filesToIgnore != null) {
            Collection<File> fileArray = new ArrayList<>();
            for (File file : allFiles) {
                if (!filesToIgnore.contains(file)) {
                    fileArray.add(file);
                }
            }
            return fileArray;
        }
        return allFiles;
    }

}
