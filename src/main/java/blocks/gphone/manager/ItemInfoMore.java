/*
 * Holds an item's name, count, class number and value, exposed only through getters.
 */
package blocks.gphone.manager;

public class ItemInfoMore {

	private String name_;
	private int count_;
	private int itemClass_;
	private String value_;

	public String getName() {
		return name_;
	}

	public int getCount() {
		return count_;
	}

	public int getItemClass() {
		return itemClass_;
	}

	public String getValue() {
		return value_;
	}
}
