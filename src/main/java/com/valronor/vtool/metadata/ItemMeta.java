package com.valronor.vtool.metadata;

/**
 * author and year have no initial value, so their getters return null until set. Every other field
 * starts as an empty string.
 */
public final class ItemMeta {
    
    private String author;
    
    private String title = "";

	private String journal = "";

	private String volume = "";

	private String issue = "";

	private String doi = "";

	/**
	 * Setters store the argument as given with no checks, so null or empty values pass straight
	 * through to callers.
	 */
	private String year;

	/**
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *        the title to set
	 */
	public final void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * @return the journal
	 */
	public final String getJournal() {
		return journal;
	}

	/**
	 * @param journal
	 *        the journal to set
	 */
	public final void setJournal(final String journal) {
		this.journal = journal;
	}

	/**
	 * @return the volume
	 */
	public final String getVolume() {
		return volume;
	}

	/**
	 * @param volume
	 *        the volume to set
	 */
	public final void setVolume(final String volume) {
		this.volume = volume;
	}

	/**
	 * @return the issue
	 */
	public final String getIssue() {
		return issue;
	}

	/**
	 * @param issue
	 *        the issue to set
	 */
	public final void setIssue(final String issue) {
		this.issue = issue;
	}

	/**
	 * @return the doi
	 */
	public final String getDoi() {
		return doi;
	}

	/**
	 * @param doi
	 *        the doi to set
	 */
	public final void setDoi(final String doi) {
		this.doi = doi;
	}

    /**
     * @return the author
     */
    public final String getAuthor() {
        return author;
    }

    /**
     * @param author the author to set
     */
    public final void setAuthor(final String author) {
        this.author = author;
    }

    public final String getYear() {
    	return year;
    }

    public final void setYear(final String year) {
    	this.year = year;
    }


}
