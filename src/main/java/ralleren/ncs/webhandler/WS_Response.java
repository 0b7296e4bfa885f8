package ralleren.ncs.webhandler;

/**
 * Reply of a SOAP call: the text of the "...Result" element, or an error.
 */
public class WS_Response {

	public String result;
	public String errorString = "";
	public boolean error = false;

	public WS_Response(String result) {
		this.result = result;
	}
}
