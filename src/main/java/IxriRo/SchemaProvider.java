/*
 * Exposes schema listing and lookup on an object passed to the constructor by calling its
 * listSchemas() and getSchema(String) methods through MethodInvoker slots. The slots are
 * registered on first use under a lock, and a volatile flag stops any repeat registration. Both
 * public methods swallow errors and log them only when a logger has been set: listSchemas then
 * returns an empty list and getSchema returns null.
 */
package IxriRo;

import cdata.sql.ILogger;

import java.util.ArrayList;
import java.util.List;

public class SchemaProvider extends MethodInvoker implements SchemaSource
{
  
  // STATIC ///////////////////////////////////////////////////////////////
  
  private static final int LIST_SCHEMAS = 0;
  /**
   * Slot 1 pairs with getSchema(String) in ensureInitialized; LIST_SCHEMAS is slot 0, and the 2
   * passed to the superclass constructor matches these two slots.
   */
  private static final int GET_SCHEMA = 1;
  
  // INSTANCE VARIABLES ////////////////////////////////////////////////////
  private volatile Boolean initialized = false;
  /**
   * Optional logger; while it is null, failures in both lookups leave no record at all.
   */
  private ILogger logger;
  private Object lock = new Object();
  

  // CONSTRUCTOR ///////////////////////////////////////////////////////////
  
  public SchemaProvider(Object object)
  {
    super(object, 2);
  }
  
  @Override
  public List<String> listSchemas(){
    List<String> schemas = null;
    try
    {
      ensureInitialized();
      Object oSchemas = this.invokeMethod(LIST_SCHEMAS, new Object[0]);
      if(oSchemas instanceof List){
        List castedList = (List) oSchemas;
        schemas = new ArrayList<String>(castedList);
        
      }
      else{
        schemas = new ArrayList<String>(); 
      }
    } catch (Exception ex)
    {
      if(logger != null){
        logger.log(3, LogCategory.metaSchema.withCode("ListSchemas"), MessageFormatter.format("Warning: {0}", new Object[]{Utils.getMessage(ex)}));
      }
      schemas = new ArrayList<String>();
    }
    return schemas;
  }
  
  @Override
  public String getSchema(String catalog) throws Exception{
    String schema = null;
    try
    {
      ensureInitialized();
      // A result that is not a String throws ClassCastException, which the catch below turns into
      // a null return, like any other failure.
      schema = (String) this.invokeMethod(GET_SCHEMA, new Object[]{catalog});
      
    } catch (Exception ex)
    {
      if(logger != null){
        logger.log(3, LogCategory.metaSchema.withCode("GetSchema"), MessageFormatter.format("Warning: {0}", new Object[]{Utils.getMessage(ex)}));
      }
    }
    return schema;
  }
  
  public void setLogger(ILogger logger){
    this.logger = logger;
  }
  
  private void ensureInitialized() throws Exception
  {
    // The flag is set once registering ends, so registration is attempted at most once, even if it
    // throws.
    if (initialized) return;
    synchronized (lock)
    {
      if (initialized) return;
      
      try
      {
        this.registerMethod(LIST_SCHEMAS, "listSchemas", new Class[0]);
        this.registerMethod(GET_SCHEMA, "getSchema", new Class[] { String.class });
      }
      finally
      {
        // If registration throws, the first caller gets the exception and logs it, and later calls
        // skip straight to invokeMethod using whatever slots were registered.
        initialized = true;
      }
    }
  }
}
