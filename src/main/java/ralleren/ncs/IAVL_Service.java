package ralleren.ncs;

/**
 * What the AVL service's binder offers its clients; CabDispatch casts the bound binder to it.
 */
public interface IAVL_Service {
    boolean loggedIn();
}
