/*
 * Returns the single value of an attribute for formatting, and throws coded "rsb:evaluation"
 * exceptions when the attribute has several values or has no value at all.
 */
package IxriRo;

class AttributeValueFunction implements Formatter {

  @Override
  public String format(String[] data, String[] style) throws CodedException {
    // This test comes before the missing-value test, so an attribute with several values reports
    // the array error even if its first entry is null.
    if(data.length>1) throw ExceptionFactory.createException("rsb:evaluation", "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.", new Object[0]);
    if(data.length<=0 || data[0]==null) throw ExceptionFactory.createException("rsb:evaluation", "The value of the attribute could not be accessed: The attribute does not exist.", new Object[0]);
    return data[0];
  }


  @Override
  public String getInfo() {
    return "<rsb:info title='[item.attr]' descr='Gets the value of the attribute specified.'/>";
  }


}
