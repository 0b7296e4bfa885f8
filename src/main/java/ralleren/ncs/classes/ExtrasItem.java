package ralleren.ncs.classes;

/**
 * One trip extra (toll, airport, dispatch, snow) with its price. old_price keeps the price it
 * was created with.
 */
public class ExtrasItem {

    public String _name;
    public float _price;
    public float old_price;
    public boolean isChecked = false;
    public boolean isAdded = false;

    public ExtrasItem(String name, float price) {
        _name = name;
        _price = price;
        old_price = price;
    }
}
