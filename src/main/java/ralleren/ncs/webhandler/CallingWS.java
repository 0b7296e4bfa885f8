/*
 * Sends a SOAP request by HTTP POST and turns the reply into a WS_Response. The caller's buffer
 * gets the envelope header and affiliate id prepended, the request and reply bodies are logged,
 * and the reply is read whole from the input or error stream. A fault string or status message
 * longer than three characters marks the result as an error; otherwise XMLPullParserHandler parses
 * the reply. Any exception is reported to every registered message listener and the method returns
 * null.
 */
package ralleren.ncs.webhandler;

import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.bluebamboo.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CallingWS {


	public static WS_Response submit(String urlString, String action, StringBuffer data) {

		data.insert(0,"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
				"<soap:Body><"+action.split("/")[3]+" xmlns=\"http://Ralleren.net/\">"+
				"<AffiliateId>"+CabDispatch.AFFID+"</AffiliateId>");

		HttpURLConnection urlConnection = null;
		OutputStream out               = null;
		InputStream  inRet 			   = null;

		String line;
		String retSync = "";
		WS_Response myReturn = new WS_Response(null);
		int result =0 ;

		try {

			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
			urlConnection.setRequestProperty("SOAPAction", action);
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			urlConnection.setRequestProperty("Accept", "*/*");

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			out = urlConnection.getOutputStream();



			String soapBody = StringUtil.getDataBetweenTags(data.toString(), "<soap:Body>", "</soap:Body>");
			Log.d("Webservice Request "+action.split("/")[3], soapBody);
			TaxiPlexer.WriteinLogFile("WS-"+action.split("/")[3], AVL_Service.get_HHMMSSsss()+"\n"+soapBody);



			out.write(data.toString().getBytes());

			// The status message is the error text until a reply body longer than one character
			// replaces it with the fault string.
			myReturn.errorString = urlConnection.getResponseMessage();
			result = urlConnection.getResponseCode();

			// Error responses carry the SOAP fault in the error stream
			if (result >= 200 && result < 400) {
				inRet = urlConnection.getInputStream();
			}
			else {
				inRet = urlConnection.getErrorStream();
			}


			InputStreamReader isReader = new InputStreamReader(inRet);
			BufferedReader bReader = new BufferedReader(isReader);
			while ((line = bReader.readLine()) != null) {
				retSync += line;
			}

			inRet.close();
			out.close();



			urlConnection.disconnect();

			if (retSync.length()>1) {
				System.out.println(retSync);
				myReturn.errorString = StringUtil.getDataBetweenTags(retSync, "<faultstring>", "</faultstring>");
			}

			// With an empty reply, a status message such as "OK" (two characters) goes on to the
			// parser, while "Internal Server Error" sets error.
			if (myReturn.errorString.trim().length()>3) {



				myReturn.error = true;


			} else {
					// The parser builds a new response, so the status message stored earlier is
					// dropped.
					myReturn = new XMLPullParserHandler(retSync).parse();
			}

			soapBody = StringUtil.getDataBetweenTags(retSync, "<soap:Body>", "</soap:Body>");
			Log.d("Webservice Response "+action.split("/")[3], soapBody);
			TaxiPlexer.WriteinLogFile("WS-"+action.split("/")[3], AVL_Service.get_HHMMSSsss()+"\n"+soapBody);

			return myReturn;




		} catch (final Exception e) {
			for (final IMessageListener l : AVL_Service.msg_listeners.values())
				l.exception("[Calling ITC-WEBService]["+action.split("/")[3]+"]["+myReturn.errorString+"] " + e.toString());
			Log.d("Webservice Response", action.split("/")[3] + " [" + myReturn.errorString + "] " + e.toString());

		}


		// Reached only after an exception, so callers must handle null.
		return null;
	}

}
