package com.ralnevan.android.sdk;

/**
 * This class provides a Java representation of a connection state record.
 * 
 */
class ConnectionState implements Comparer.Similar, Describable {
	/**
	 * Starts false; the setter accepts null, which describe would fail to unbox.
	 */
	private Boolean connected = false;

	public void setConnected(final Boolean connected) {
		this.connected = connected;
	}

	public Boolean getConnected() {
		return connected;
	}

	/**
	 * Every ConnectionState counts as equal to any other, whatever its connected value.
	 */
	private boolean isEqualState(final ConnectionState connectionState) {
		return true;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ConnectionState)) {
			return false;
		}

		return isEqualState((ConnectionState) obj);
	}

	/**
	 * Gives an empty string unless connected is true.
	 */
	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb = (connected) ? sb.append(LocationRecord.booleanElement("connected", connected)) : sb;
		return sb.toString();
	}

	/**
	 * Any two ConnectionState objects count as similar.
	 */
	private boolean isSimilarState(final ConnectionState connectionState) {
		return true;
	}

	@Override
	public boolean isSimilar(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ConnectionState)) {
			return false;
		}

		return isSimilarState((ConnectionState) obj);
	}
}
