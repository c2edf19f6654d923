package unnamed;

public final class MapMarker2 extends Coordinate {
	
	public int id;
	public String name;
	public String note;
	public Address address;

	public MapMarker2() {
		super(0, 0);
		note = "";
	}

	public MapMarker2(int id, int x, int y, String name, String note, Address added) {
		super(x, y);
		this.note = "";
		this.id = id;
		this.name = name;
		this.note = note;
		address = added;
	}
}
