package ralleren.ncs.banner;

/**
 * Server of the back-seat banner status updates (APIs.BANNER_STATUS_UPDATE).
 */
public class BackSeatStatus {

	public static String serverIP = "";
}
