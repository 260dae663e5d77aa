package com.telratra.submission;

import java.util.Map;

/**
 * Defines the service interface for submission parsers.  Methods used for encoding, decoding
 * and determining type information.
 *
 */
public interface SubmissionParser
{
	/**
	 * Get the type for this parser
	 */
	String getType();
	
	/**
	 * Get the subtype for this parser
	 */
	String getSubtype();
	
	/**
	 * Get the max input size for this parser
	 */
	int getSize();
	
	/**
	 * Returns true if the specified string can be decoded.
	 */
	boolean isValid( String unvalidated );
	
	/**
	 * Encode submission.
	 */
	public SubmissionResults encode( Map<String, Object> parts );
	
	/**
	 * Decode submission.  Contains the decoded parts as well as configuration data.
	 */
	public SubmissionResults decode( String submission );
	
	/**
	 * Return a normalized version of the specified string.
     */
    public String normalize( String submission );

	/**
	 * Set configuration parameters used by this parser.
     */
    public void setConfiguration( Map<String,String> configuration );
}
