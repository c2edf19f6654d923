package unnamed;

/**
 * A favourite place, or a found address ready to be saved as one.
 */
public final class Place extends Coordinate {
	
	public int id;
	public String name;
	public String note;
	public Address address;

	public Place() {
		super(0, 0);
		note = "";
	}

	public Place(int id, int x, int y, String name, String note, Address added) {
		super(x, y);
		this.note = "";
		this.id = id;
		this.name = name;
		this.note = note;
		address = added;
	}
}
