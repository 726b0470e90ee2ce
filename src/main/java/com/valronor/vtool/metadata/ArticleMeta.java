package com.valronor.vtool.metadata;

/**
 * Every field starts as an empty string, so getters return "" rather than null until a setter
 * runs. Setters store the argument as given, so passing null makes the matching getter return
 * null.
 */
public final class ArticleMeta {

	private String name = "";

	private String version = "";

	private String status = "";

	private String owner = "";

	private String code = "";

	private String	type = "";

	private String source = "";

	/**
	 * Fields are plain strings with no format checks on any of them.
	 */
	private String label = "";

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name
	 *        the name to set
	 */
	public final void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the version
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *        the version to set
	 */
	public final void setVersion(final String version) {
		this.version = version;
	}

	/**
	 * @return the status
	 */
	public final String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *        the status to set
	 */
	public final void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * @return the owner
	 */
	public final String getOwner() {
		return owner;
	}

	/**
	 * @param owner
	 *        the owner to set
	 */
	public final void setOwner(final String owner) {
		this.owner = owner;
	}

	/**
	 * @return the code
	 */
	public final String getCode() {
		return code;
	}

	/**
	 * @param code
	 *        the code to set
	 */
	public final void setCode(final String code) {
		this.code = code;
	}

	/**
	 * @return the type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * @param type
	 *        the type to set
	 */
	public final void setType(final String type) {
		this.type = type;
	}

	/**
	 * @return the source
	 */
	public final String getSource() {
		return source;
	}

	/**
	 * @param source
	 *        the source to set
	 */
	public final void setSource(final String source) {
		this.source = source;
	}

	/**
	 * @return the label
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * @param label
	 *        the label to set
	 */
	public final void setLabel(final String label) {
		this.label = label;
	}

}
