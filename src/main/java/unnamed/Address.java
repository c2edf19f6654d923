/*
 * Holds an address as four string fields, built either from separate parts or from one
 * comma-separated string, and renders it either as one comma-joined line or as four
 * newline-separated lines.
 */
package unnamed;

public final class Address {

	public String name;
	public String street;
	public String city;
	public String country;

	public Address(String name, String street, String city, String country) {
		this.name = "";
		this.street = "";
		this.city = "";
		this.country = "";
		this.name = name;
		this.street = street;
		this.city = city;
		this.country = country;
	}

	/**
	 * All fields start empty, so null or empty input, or an empty split result, leaves four empty
	 * strings; parts after the fourth are ignored.
	 */
	public Address(String s) {
		name = "";
		street = "";
		city = "";
		country = "";
		if (s == null || s.length() == 0)
			return;
		String as[] = StringUtil.split(s, ",");
		if (as == null || as.length == 0)
			return;
		name = as[0] == null ? "" : as[0].trim();
		if (as.length > 1)
			street = as[1].trim();
		if (as.length > 2)
			city = as[2].trim();
		if (as.length > 3)
			country = as[3].trim();
	}

	public final String toString() {
		return name
				+ ((street == null) || (street.length() <= 0) ? "" : ", "
						+ street)
				+ ((city == null) || (city.length() <= 0) ? "" : ", " + city)
				+ ((country == null) || (country.length() <= 0) ? ""
						: ", " + country);
	}

	public final String toLines() {
		return name + "\n" + street + "\n" + city + "\n" + country;
	}
}
