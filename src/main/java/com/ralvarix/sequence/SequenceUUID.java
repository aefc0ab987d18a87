package com.ralvarix.sequence;

import java.util.UUID;

/**
 * Neither method adds the stored prefix to its result.
 */
public class SequenceUUID {
	private String _prefix = "";
	
	public SequenceUUID(String prefix)
	{
		this._prefix = prefix;
	}
	/**
	 * generate new UUID by random
	 * @return uuid
	 */
	public String newValue()
	{
	    // Let's generate a random UUID using UUID.randomUUID() function
		UUID uuidV4 = UUID.randomUUID();
		return uuidV4.toString();
	}
	
	/**
	 * new name-based UUID from string
	 * @return uuid
	 */
	public String nameValue(String name)
	{
		// nameUUIDFromBytes gives an MD5-based version 3 UUID; getBytes uses the platform charset,
		// and a null name throws.
		UUID uuidV3 = UUID.nameUUIDFromBytes(name.getBytes());
		return uuidV3.toString();
	}
}
