/*
 * Describes a tab by URL, title, creation time and id as a Serializable value. Equality and
 * hashing use all four fields, while ordering uses the creation time alone.
 */
package nu.draranor.inbrowser.lib.model;

import java.io.Serializable;
import java.util.UUID;

public class TabItem implements Serializable, Comparable<TabItem> {
	private String title;
	private String url;
	private final long dateCreated;
	private final UUID tabId;


	public TabItem(String url, String title, long created, UUID id) {
		this.url = url;
		this.title = title;
		this.dateCreated = created;
		this.tabId = id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
	
	public long getDateCreated() {
		return dateCreated;
	}

	public UUID getTabId() {
		return tabId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the long into an int by XORing its high and low halves; dateCreated = (1L << 32) +
		// 5 gives 5 ^ 1 = 4.
		result = prime * result + (int) (dateCreated ^ (dateCreated >>> 32));
		result = prime * result + ((tabId == null) ? 0 : tabId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares all four fields; null title, url or tabId matches only null in the other item.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TabItem other = (TabItem) obj;
		if (dateCreated != other.dateCreated)
			return false;
		if (tabId == null) {
			if (other.tabId != null)
				return false;
		} else if (!tabId.equals(other.tabId))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public int compareTo(TabItem other) {
		// Orders oldest first by creation time only, so two items created at the same time compare
		// as 0 whatever their other fields.
		return Long.compare(this.getDateCreated(), other.getDateCreated());
	}

	@Override
	public String toString() {
		return "TabItem [url=" + url + ", title=" + title + ", dateCreated="
				+ dateCreated + ", tabId=" + tabId + "]";
	}

}
