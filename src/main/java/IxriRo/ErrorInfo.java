/*
 * Holds the details of one error in mutable fields with plain getters and setters, and builds a
 * one-line summary in toString. All text fields start as empty strings except category and domain,
 * which have fixed defaults, and visible starts true.
 */
package IxriRo;

public class ErrorInfo extends AbstractSpec
{
  
	private String errorCode = "";
	private String description = "";
    private String shortDescription = "";
    private String source = "";
    private String category = "Communication";
	private String domain = "ebms";
    private String origin = "";
    private int severity = 0; 
	private boolean visible = true;

   
  public ErrorInfo()
  {
  }
  
    
  public ErrorInfo(String errorCode, int severity)
  {
    // Chains to the four-argument constructor with empty source and short description, so every
    // text field except category and domain stays empty.
    this(errorCode, severity, "", "");
  }
  
  
  public ErrorInfo(String errorCode, int severity, String source, String shortDescription)
  {
    // Description, origin, category, domain and visibility keep their field defaults here.
    this.errorCode = errorCode;
    this.severity = severity;
    this.source = source;
    this.shortDescription = shortDescription;  
  }
  
  
  public String getCategory()
  {
    return category;
  }
  
  
  public void setCategory(String v)
  {
    category = v;
  }
  
  
  public String getErrorCode()
  {
    return errorCode;
  } 
  
  
  public void setErrorCode(String v)
  {
    errorCode = v;
  }
  
  
  public String getDescription()
  {
    return description;
  }
 
  
  public void setDescription(String v)
  {
    description = v;
  }
  
  
  public String getSource()
  {
    return source;
  }
 
  
  public void setSource(String v)
  {
    source = v;
  }
  
  
  public String getDomain()
  {
	return domain;
  }

  
  public void setDomain(String v)
  {
	domain = v;
  }
	
	
  public String getOrigin()
  {
	return origin;
  }

  
  public void setOrigin(String v)
  {
	origin = v;
  }
	
  
  public int getSeverity()
  {
    return severity;
  }
  
   
  public void setSeverity(int v)
  {
  	severity = v;
  }
  
 
  public String getShortDescription()
  {
    return shortDescription;
  }
  
  
  public void setShortDescription(String v)
  {
    shortDescription = v;
  }
  
  
  public boolean isVisible()
  {
	  return visible;
  }
  
  
  public void setVisible(boolean track)
  {
	visible = track;
  }
  
  
  @Override
  public String toString()
  {
	// Error code and formatted severity are always included; the two descriptions are appended
	// only when ByteCodec.isEmpty reports them non-empty, so an instance with both left empty
	// yields just "errorCode: ..., severity: ...".
	String s = "errorCode: " + getErrorCode();
	s += ", severity: " + SeverityText.format(getSeverity());
	if(!ByteCodec.isEmpty(getShortDescription()))
	{
		s += ", ShortDescription: " + getShortDescription();
	}
	if(!ByteCodec.isEmpty(getDescription()))
	{
		s += ", Description: " + getDescription();
	}   
	return s; 
  }  
}
