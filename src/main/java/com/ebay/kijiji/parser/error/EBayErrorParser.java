package com.ebay.kijiji.parser.error;

import android.content.Context;

import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.InputStream;

/**
 * Reads the body of an unsuccessful response: an api-base-error document becomes its listed
 * errors, through the error reading of EBayXMLParser.
 */
public class EBayErrorParser extends EBayXMLParser {

	public EBayErrorParser(Context context) {
		super(context);
	}

	/**
	 * Always returns an exception, since the response has already failed: a body that holds no
	 * errors gives a data response error for the URL.
	 */
	@Override
	public EBayResponseException parseError(InputStream is, String urlRequest) {
		// The parent gives null when the body lists no errors.
		EBayResponseException exception = super.parseError(is, urlRequest);
		// Replaced with a generic data error for the URL, so this method never returns null.
		if (exception == null) {
			exception = EBayResponseManager.getInstance().createGetDataResponseErrorConnectionException(urlRequest);
		}
		return exception;
	}
}
