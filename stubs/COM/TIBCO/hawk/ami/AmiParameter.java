/*
 * Stand-in for TIBCO Hawk's COM.TIBCO.hawk.ami.AmiParameter, written from what this project
 * calls. Not TIBCO's code.
 */
package COM.TIBCO.hawk.ami;

public class AmiParameter {

	private final String name;
	private final String help;
	private final Object value;

	public AmiParameter(String name, String help, Object value) {
		this.name = name;
		this.help = help;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value + (help == null || help.isEmpty() ? "" : " (" + help + ")");
	}
}
