/*
 * Takes the text of the element two levels below the SOAP Body, using a namespace-aware pull
 * parser in one forward pass.
 */
package ralleren.ncs.webhandler;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads a SOAP reply: soap:Body holds the "...Response" element, whose first child is the
 * "...Result" element. Its text becomes WS_Response.result ("" when there is none).
 */
public class XMLPullParserHandler {

	private final String xml;

	public XMLPullParserHandler(String xml) {
		this.xml = xml;
	}

	public WS_Response parse() throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces processed, getName gives the local name, so "Body" matches whatever
		// prefix the reply uses.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));

		StringBuilder text = new StringBuilder();
		int bodyDepth = -1;
		int resultDepth = -1;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				if (bodyDepth < 0 && parser.getName().equals("Body")) {
					bodyDepth = parser.getDepth();
				} else if (bodyDepth > 0 && resultDepth < 0 && parser.getDepth() == bodyDepth + 2) {
					resultDepth = parser.getDepth();
				}
			} else if (event == XmlPullParser.TEXT && resultDepth > 0) {
				// Text from any tag nested inside the result element is also appended, because
				// resultDepth stays set until the result closes.
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG && resultDepth > 0 && parser.getDepth() == resultDepth) {
				// An END_TAG reports the same depth as its START_TAG, so this stops at the
				// result's own close. Without a result element the loop runs to END_DOCUMENT and
				// the text stays "".
				break;
			}
			event = parser.next();
		}

		return new WS_Response(text.toString());
	}
}
