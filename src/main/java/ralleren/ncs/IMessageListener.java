package ralleren.ncs;

/**
 * Receives exception texts that background parts (OBD, web service calls) report.
 */
public interface IMessageListener {
    void exception(String message);
}
