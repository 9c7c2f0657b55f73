package com.MeltaRa.BarcodeScanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decodes codes from a luminance plane (the Y plane of an NV21 preview frame, or the grey bytes
 * of a gallery image) with ZXing. The ZXing instance reports types as "Z" + the ZXing format name
 * ("ZQR_CODE", "ZEAN_13"); the other instance reports the short symbology names ("[E0" for
 * EAN/UPC, "QR", "1D" for other linear codes, "2D" for other matrix codes).
 */
public class DecoderModule
{
	// Bits for setSupportedTypes
	public static final int BARCODE_TYPE_EAN_UPC = 0x01;
	public static final int BARCODE_TYPE_1D_OTHER = 0x02;
	public static final int BARCODE_TYPE_QR = 0x04;
	public static final int BARCODE_TYPE_DATAMATRIX = 0x08;
	public static final int BARCODE_TYPE_2D_OTHER = 0x10;
	public static final int BARCODE_TYPE_ALL = 0x1F;

	static final String ZXING_TYPE_PREFIX = "Z";
	static final String TYPE_EAN_UPC = "[E0";
	static final String TYPE_1D = "1D";
	static final String TYPE_QR = "QR";
	static final String TYPE_2D = "2D";

	private static final Set<BarcodeFormat> EAN_UPC = EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
			BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);
	private static final Set<BarcodeFormat> LINEAR_OTHER = EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
			BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_EAN_EXTENSION);
	private static final Set<BarcodeFormat> MATRIX_OTHER = EnumSet.of(BarcodeFormat.AZTEC, BarcodeFormat.PDF_417,
			BarcodeFormat.MAXICODE);

	private static DecoderModule sZXingInstance;
	private static DecoderModule sSymbologyInstance;

	private final boolean mZXingTypes;
	private final MultiFormatReader mReader = new MultiFormatReader();
	private int mSupportedTypes = BARCODE_TYPE_ALL;

	private DecoderModule(boolean zxingTypes)
	{
		mZXingTypes = zxingTypes;
	}

	public static synchronized DecoderModule getInstance(boolean useZXing)
	{
		if (useZXing)
		{
			if (sZXingInstance == null)
				sZXingInstance = new DecoderModule(true);
			return sZXingInstance;
		}
		if (sSymbologyInstance == null)
			sSymbologyInstance = new DecoderModule(false);
		return sSymbologyInstance;
	}

	public synchronized void setSupportedTypes(int barcodeTypesBitSet)
	{
		mSupportedTypes = barcodeTypesBitSet;
	}

	/**
	 * Decodes the centre cropWidth x cropHeight part of a width x height plane. Returns null when
	 * nothing is found.
	 */
	public BarcodeObject decode(byte[] luminance, int width, int height, int cropWidth, int cropHeight, boolean focused)
	{
		return decode(luminance, width, height, cropWidth, cropHeight, focused, false);
	}

	/**
	 * A focused frame is searched thoroughly (slower); pureBarcode says the image holds nothing but
	 * the code.
	 */
	public synchronized BarcodeObject decode(byte[] luminance, int width, int height, int cropWidth, int cropHeight,
			boolean focused, boolean pureBarcode)
	{
		if (luminance == null || width <= 0 || height <= 0 || luminance.length < width * height)
			return null;
		List<BarcodeFormat> formats = getFormats();
		if (formats.isEmpty())
			return null;

		int cw = Math.max(1, Math.min(cropWidth, width));
		int ch = Math.max(1, Math.min(cropHeight, height));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		if (focused)
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (pureBarcode)
			hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

		try
		{
			int left = (width - cw) / 2;
			int top = (height - ch) / 2;
			Result result;
			try
			{
				result = mReader.decode(new BinaryBitmap(new HybridBinarizer(
						new PlanarYUVLuminanceSource(luminance, width, height, left, top, cw, ch, false))), hints);
			}
			catch (NotFoundException e)
			{
				// A portrait screen sees the sensor's frame turned by 90 degrees, so a linear code held
				// level on screen runs across the frame's rows: read the crop turned as well.
				byte[] turned = new byte[cw * ch];
				for (int y = 0; y < ch; y++)
					for (int x = 0; x < cw; x++)
						turned[x * ch + (ch - 1 - y)] = luminance[(top + y) * width + left + x];
				result = mReader.decode(new BinaryBitmap(new HybridBinarizer(
						new PlanarYUVLuminanceSource(turned, ch, cw, 0, 0, ch, cw, false))), hints);
			}
			BarcodeObject obj = new BarcodeObject();
			obj.barcodeValue = result.getText();
			obj.barcodeTypeStr = typeString(result.getBarcodeFormat());
			return obj;
		}
		catch (NotFoundException e)
		{
			return null;
		}
		catch (ReaderException e)
		{
			return null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		finally
		{
			mReader.reset();
		}
	}

	private List<BarcodeFormat> getFormats()
	{
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		if ((mSupportedTypes & BARCODE_TYPE_EAN_UPC) != 0)
			formats.addAll(EAN_UPC);
		if ((mSupportedTypes & BARCODE_TYPE_1D_OTHER) != 0)
			formats.addAll(LINEAR_OTHER);
		if ((mSupportedTypes & BARCODE_TYPE_QR) != 0)
			formats.add(BarcodeFormat.QR_CODE);
		if ((mSupportedTypes & BARCODE_TYPE_DATAMATRIX) != 0)
			formats.add(BarcodeFormat.DATA_MATRIX);
		if ((mSupportedTypes & BARCODE_TYPE_2D_OTHER) != 0)
			formats.addAll(MATRIX_OTHER);
		return formats;
	}

	private String typeString(BarcodeFormat format)
	{
		if (mZXingTypes)
			return ZXING_TYPE_PREFIX + format.name();
		if (EAN_UPC.contains(format))
			return TYPE_EAN_UPC;
		if (LINEAR_OTHER.contains(format))
			return TYPE_1D;
		if (format == BarcodeFormat.QR_CODE)
			return TYPE_QR;
		return TYPE_2D;
	}

	static boolean isLinearFormatName(String formatName)
	{
		for (BarcodeFormat f : EAN_UPC)
			if (f.name().equals(formatName))
				return true;
		for (BarcodeFormat f : LINEAR_OTHER)
			if (f.name().equals(formatName))
				return true;
		return false;
	}
}
