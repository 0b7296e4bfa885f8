package ralleren.ncs.google;

/**
 * Status of a geocoding reply, compared by name with the reply's "status".
 */
public enum Status {
	OK
}
