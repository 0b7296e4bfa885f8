package ralleren.ncs;

/**
 * Told by CabDispatch when the AVL service has been bound.
 */
public interface IAVLServiceStatusListener {
    void networkServiceStarted(IAVL_Service service);
}
