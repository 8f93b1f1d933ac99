// The tables of issued keys. Those keys are the maker's and are not had here: the tables are empty.
package unnamed;

public class KeyTables {
	
	public static final String[] primaryKeys = {};
	public static final String[] secondaryKeys = {};
	public static final String[] tertiaryKeys = {};
}
