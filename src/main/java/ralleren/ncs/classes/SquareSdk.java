package ralleren.ncs.classes;

/**
 * Holds the bearer code that HttpVolleyRequests sends with call code 34.
 */
public class SquareSdk {

    public static String bearerCode = "";
}
