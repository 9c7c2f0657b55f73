/*
 * An EditText that limits input to maxNumOfRows lines of maxNumOfCharsPerRow characters,
 * defaulting to 3 and 19, through one InputFilter installed by init. The filter refuses a newline
 * once the line count reaches the row limit. When the edited line is full, it either prefixes a
 * newline (last line, rows to spare) or drops the insertion. The filter reads both fields on each
 * call, so the setters affect later typing, and getTextByRows returns the text as maxNumOfRows
 * strings cut to the per-row limit.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Arrays;

public class SLLimitedEditText extends EditText
{
    private int maxNumOfRows = 3;
    private int maxNumOfCharsPerRow = 19;
    
    public SLLimitedEditText(Context context)
    {
        super(context);
        init();
    }

    public SLLimitedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SLLimitedEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public int getMaxNumOfRows()
    {
        return maxNumOfRows;
    }

    public void setMaxNumOfRows(int maxNumOfRows)
    {
        this.maxNumOfRows = maxNumOfRows;
    }

    public int getMaxNumOfCharsPerRow()
    {
        return maxNumOfCharsPerRow;
    }

    public void setMaxNumOfCharsPerRow(int maxNumOfCharsPerRow)
    {
        this.maxNumOfCharsPerRow = maxNumOfCharsPerRow;
    }

    /**
     * One line goes to the middle slot, two lines to the top and bottom, and three fill in order;
     * more than three leaves every row empty. "ABC\nDEF" gives ["ABC", "", "DEF"]. The fixed
     * indexes 0 to 2 require maxNumOfRows of at least 3.
     */
    public String[] getTextByRows()
    {
        String[] text = new String[maxNumOfRows];
        Arrays.fill(text, "");
        String textString = getText().toString();
        // split drops trailing empty strings, so "ABC\n" counts as one line and goes to the middle
        // slot.
        String[] textStringRows = textString.split("\n");
        if (textStringRows.length == 1)
        {
            text[1] = textStringRows[0];
        }
        else if (textStringRows.length == 2)
        {
            text[0] = textStringRows[0];
            text[2] = textStringRows[1];
        }
        else if (textStringRows.length == 3)
        {
            text[0] = textStringRows[0];
            text[1] = textStringRows[1];
            text[2] = textStringRows[2];
        }

        for (int i = 0; i < text.length; i++)
            text[i] = text[i].substring(0, Math.min(text[i].length(), maxNumOfCharsPerRow));

        return text;
    }

    private void init()
    {
        // Turning off wrapping makes getLineCount count only explicit newlines, which the filter
        // depends on.
        this.setHorizontallyScrolling(true);
        InputFilter filter = new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // This count reflects the text before the change being filtered.
                int lineCount = getLineCount();

                // Deletions arrive with an empty source and always pass through unchanged.
                if (source.length() != 0)
                {
                    // Only an insertion that is exactly one newline counts as a line break. An
                    // empty subsequence rejects it.
                    if (source.equals("\n"))
                    {
                        if (lineCount >= maxNumOfRows)
                        {
                            source = source.subSequence(0, 0);
                        }
                    }
                    else
                    {
                        //
                        // determine what line we are on
                        //
                        String textBeforeChange = dest.toString().substring(0, dend);
                        // currentLine ends as the number of newlines before dend; in "ab\ncd" with
                        // dend 5 that is 1.
                        boolean first = true;
                        int currentLine = 0;
                        for (int i = 0; i < textBeforeChange.length(); i++)
                        {
                            if (dest.charAt(i) == '\n')
                            {
                                if (first)
                                {
                                    first = false;
                                    currentLine = 1;
                                }
                                else
                                    currentLine++;
                            }
                        }

                        //
                        // get the line we are on but what we take here the line we might be on with old change before reducing lines count
                        //
                        String[] textLines = dest.toString().split("\n");
                        String text = "";
                        // Because split drops trailing empty lines, a cursor on a fresh empty last
                        // line indexes past the array. The insertion is then allowed as is.
                        try
                        {
                            text = textLines[currentLine];

                        }
                        catch (ArrayIndexOutOfBoundsException ex)
                        {
                            return source;
                        }
                        int lineLen = text.length();
                        
                        // When the line is full and is the last one with fewer than maxNumOfRows
                        // lines, a newline is prepended so the typed text starts the next line.
                        // Otherwise the insertion is dropped. With limit 19 on a single full line,
                        // lineCount 1 equals 0+1 and 1 < 3, so "x" becomes "\nx".
                        if (lineLen >= maxNumOfCharsPerRow)
                        {
                            if (lineCount == currentLine + 1 && lineCount < maxNumOfRows)
                            {
                                source = "\n" + source;
                            }
                            else
                            {
                                source = source.subSequence(0, 0);
                            }
                        }
                    }
                }

                return source;
            }
        };
        // setFilters replaces any filters set earlier, including ones from XML attributes.
        this.setFilters(new InputFilter[]{filter});
    }
}
