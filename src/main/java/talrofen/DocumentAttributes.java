package talrofen;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The defaults mean nothing is known yet: page count 0, confidence 0 and content type "none".
 * Document checks for "none" to decide whether to fetch.
 */
public class DocumentAttributes {
	@JsonProperty("attributeVersion")
	public int attributeVersion;
	/**
	 * Gets or sets the page count.
	 */
	@JsonProperty("pageCount")
	public int pageCount = 0;
	@JsonProperty("pageCountConfidence")
	public int pageCountConfidence = 0;

	/**
	 * Gets or sets the file content type or "none".
	 */
	@JsonProperty("documentContentType")
	public String documentContentType = "none";

	@JsonProperty("documentFormat")
	public String documentFormat = "unknown";

	public DocumentAttributes() {
		// supports at least this version level
		attributeVersion = 0;
	}
}
