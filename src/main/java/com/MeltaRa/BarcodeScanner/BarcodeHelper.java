package com.MeltaRa.BarcodeScanner;

/**
 * Tells linear (1-D) codes from 2-D ones by the type strings DecoderModule reports.
 */
public class BarcodeHelper
{
	/**
	 * True for "[E0" (EAN/UPC), "1D" in any case and the ZXing names of linear formats
	 * ("ZEAN_13", "ZCODE_128", ...). Null, "", "text", "qr" and "Unknown" give false.
	 */
	public static boolean is1DBarcode(String btype)
	{
		if (btype == null)
			return false;
		String type = btype.trim();
		if (type.equalsIgnoreCase(DecoderModule.TYPE_EAN_UPC) || type.equalsIgnoreCase(DecoderModule.TYPE_1D))
			return true;
		return type.startsWith(DecoderModule.ZXING_TYPE_PREFIX)
				&& DecoderModule.isLinearFormatName(type.substring(DecoderModule.ZXING_TYPE_PREFIX.length()));
	}
}
