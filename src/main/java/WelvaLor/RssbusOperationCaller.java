package WelvaLor;

import java.util.Vector;

/**
 * Delegates every operation call and attribute access to the ScriptRuntime it wraps.
 */
public class RssbusOperationCaller implements OperationContext {

    private OperationCallback callback = null;
    private ScriptRuntime connection = null;
    private ItemWrapper outputItem = null;
    private ItemWrapper auxItem = null;
    private ItemWrapper inputItem = null;
    private static final String OPERATION_REQUIRED_MESSAGE = "The operation must be specified.";

    /**
     * Items are wrapped only when the runtime reports data. Any of inputItem, outputItem and
     * auxItem may therefore stay null, and methods that use a null item fail.
     */
    public RssbusOperationCaller(ScriptRuntime connection) {
       this.connection = connection;

       // inputItem wraps the runtime's input data. It is made writable because setOutputValue,
       // publishFeed and publishResults write to it.
       ItemData output = connection.getInputData();
       if(output != null) {
          inputItem = new ItemWrapper(output);
          inputItem.setWritable(true);
       }

       // outputItem wraps the runtime's output data and is not marked writable. It is only read,
       // through the getOutputValue methods.
       ItemData input = connection.getOutputData();
       if(input != null) {
          outputItem = new ItemWrapper(input);
       }

       ItemData auxInput = connection.getAuxData();
       if(auxInput != null) {
          auxItem = new ItemWrapper(auxInput);
          auxItem.setWritable(true);
       }

       this.callback = connection.getCallback();
    }

    /**
     * output and auxInput must be non-null, since setWritable is called on both. inputItem takes
     * the parameter named output, and outputItem the one named input.
     */
    public RssbusOperationCaller(ScriptRuntime connection, ItemWrapper input, ItemWrapper output, ItemWrapper auxInput, OperationCallback callback) {
       this.connection = connection;

       this.inputItem = output;
       inputItem.setWritable(true);

       this.outputItem = input;
       this.auxItem = auxInput;
       this.auxItem.setWritable(true);

       this.callback = callback;
    }

    public void setInputValue(String path, String value) throws ScriptException {
       inputItem.setValue(path, value);
    }

    /**
     * Executes the named operation with no outputs. 
     */
    @Override
    public void executeOperation(String operationName) throws ScriptException {
       // No input, callback or output items are passed to the runtime on this path.
       if(operationName == null) {
          throw new ScriptException("rsb:call", OPERATION_REQUIRED_MESSAGE);
       }
       connection.call(operationName, (ItemData) null, (OperationCallback) null, (ItemData) null, (ItemData) null);
       
    }

    /**
     * Executes the operation with no outputs. 
     */
    @Override
    public void executeOperationRef(OperationDescriptor operation) throws ScriptException {
       if(operation == null) {
          throw new ScriptException("rsb:call", OPERATION_REQUIRED_MESSAGE);
       }
       connection.call(operation, null, null, null, null);
       
    }

    /**
     * Executes the operation with no outputs. 
     */
    @Override
    public void executeOperationAsync(String operationName) throws ScriptException {
       // Goes through runAsyncWithOutputs, which checks only the name and sends a null input
       // rather than an empty item.
       runAsyncWithOutputs(operationName, null, null, null, null);
       
    }

    /**
     * Executes the operation with no outputs. 
     */
    @Override
    public void executeOperationRefWithInput(OperationDescriptor operation, ScriptItem input) throws ScriptException {
       runOperation(null, operation, input);
       
    }

    /**
     * Executes the operation with no outputs. 
     */
    @Override
    public void executeOperationWithInput(String operationName, ScriptItem input) throws ScriptException {
       runOperation(operationName, null, input);       
    }
    
    /**
     * Executes the operation with no outputs. 
     */
    public void runOperation(String operationName, OperationDescriptor operation, ScriptItem input) throws ScriptException {      
        // When both operationName and operation are given, the name is used.
        if(operationName == null && operation == null) {
           throw new ScriptException("rsb:call", OPERATION_REQUIRED_MESSAGE);
        }
        
        // A missing input becomes an empty item, so the runtime gets non-null input on this path.
        if(input == null) {
           input = new ItemWrapper(new ItemData());
        }
        
        // Only ItemWrapper inputs carry the ItemData the runtime takes. Any other ScriptItem
        // implementation is rejected.
        if(input instanceof ItemWrapper) {
           ItemWrapper rsbItem = (ItemWrapper)input;
           if(operationName != null) {
              connection.call(operationName, rsbItem.getData(), (OperationCallback) null, (ItemData) null, (ItemData) null);              
           }
           else {
              connection.call(operation, rsbItem.getData(), null, null, null);
           }
        }
        else {
           throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
        }
    }
    
    /**
     * Executes the operation with no outputs. 
     */
    @Override
    public void runOperationAsync(String operationName, ScriptItem input) throws ScriptException {
       // Goes through runAsyncWithOutputs, so any non-null item must be an ItemWrapper there as
       // well.
       this.runAsyncWithOutputs(operationName, input, null, null, null);
    }

    /**
     * Executes the operation and executes the callback when finished. 
     */
    @Override
    public void executeWithCallback(String operationName, ScriptItem input, CallListener callback) throws ScriptException {
       runWithCallback(operationName, null, input, callback);
    }

    /**
     * Executes the operation and executes the callback when finished. 
     */
    @Override
    public void executeRefWithCallback(OperationDescriptor operation, ScriptItem input, CallListener callback) throws ScriptException {
       runWithCallback(null, operation, input, callback);
    }

    /**
     * Executes the operation and executes the callback when finished. 
     */
    public void runWithCallback(String operationName, OperationDescriptor operation, ScriptItem input, CallListener listener) throws ScriptException {      
       if(operationName == null && operation == null) {
          throw new ScriptException("rsb:call", OPERATION_REQUIRED_MESSAGE);
       }
       
       if(input == null) {
          input = new ItemWrapper(new ItemData());
       }
       
       if(input instanceof ItemWrapper) {
          ItemWrapper rsbItem = (ItemWrapper)input;
          // A new adapter wraps the listener, which may be null, on every call.
          CallListenerAdapter callback = new CallListenerAdapter(listener);
          
          if(operationName != null) {
             connection.call(operationName, rsbItem.getData(), callback, null, null);             
          }
          else {
             connection.call(operation, rsbItem.getData(), callback, null, null);
          }
       }
       else {
          throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
       }
       
    }

    /**
     * Executes the operation and executes the callback when finished. 
     */
    @Override
    public void runAsyncWithCallback(String operationName, ScriptItem input, CallListener callback) throws ScriptException {
       runAsyncWithOutputs(operationName, input, callback, null, null); 
    }

    /**
     * Executes the operation and collects one output when finished. 
     */
    @Override
    public void executeWithOutput(String operationName, ScriptItem input, CallListener callback, ScriptItem output) throws ScriptException {
       runWithOutput(operationName, null, input, callback, output);
    }

    /**
     * Executes the operation and collects one output when finished. 
     */
    @Override
    public void executeRefWithOutput(OperationDescriptor operation, ScriptItem input, CallListener callback, ScriptItem output) throws ScriptException {
       runWithOutput(null, operation, input, callback, output);
    }

    /**
     * Executes the operation and collects one output when finished. 
     */
    public void runWithOutput(String operationName, OperationDescriptor operation, ScriptItem input, CallListener listener, ScriptItem output) throws ScriptException {         
       if(operationName == null && operation == null) {
          throw new ScriptException("rsb:call", OPERATION_REQUIRED_MESSAGE);
       }
       
       if(input == null) {
          input = new ItemWrapper(new ItemData());
       }
       
       // A created output item is marked writable so it passes the check below. A caller-supplied
       // output must already be writable.
       if(output == null) {
          output = new ItemWrapper(new ItemData());
          ((ItemWrapper)output).setWritable(true);
       }
       
       if(input instanceof ItemWrapper) {
          ItemWrapper rsbItem = (ItemWrapper)input;
          if(output instanceof ItemWrapper) {
             ItemWrapper output_rsbItem = (ItemWrapper)output;
             
             // Items not marked writable, such as outputItem, are refused as targets for results.
             if(output_rsbItem.isWritable()) {             
                CallListenerAdapter callback = new CallListenerAdapter(listener);
                
                if(operationName != null) {
                   connection.call(operationName, rsbItem.getData(), callback, output_rsbItem.getData(), null);                   
                }
                else {
                   connection.call(operation, rsbItem.getData(), callback, output_rsbItem.getData(), null);
                }
             }
             else {
                throw new ScriptException("rsb:call", "Input item cannot be used as an output item for another operation.");
             }
          }
          else {
             throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
          }
       }
       else {
          throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
       }
    }

    /**
     * Executes the operation and collects one output when finished. 
     */
    @Override
    public void runAsyncWithOutput(String operationName, ScriptItem input, CallListener callback, ScriptItem output) throws ScriptException {
       runAsyncWithOutputs(operationName, input, callback, output, null); 
    }

    /**
     * Executes the operation and collects two outputs when finished. 
     */
    @Override
    public void executeWithOutputs(String operationName, ScriptItem input, CallListener callback, ScriptItem output, ScriptItem output2) throws ScriptException {
       runWithOutputs(operationName, null, input, callback, output, output2);
    }

    /**
     * Executes the operation and collects two outputs when finished. 
     */
    public void executeRefWithOutputs(OperationDescriptor operation, ScriptItem input, CallListener callback, ScriptItem output, ScriptItem output2) throws ScriptException {
       runWithOutputs(null, operation, input, callback, output, output2);
    }

    /**
     * Executes the operation and collects two outputs when finished. 
     */
    public void runWithOutputs(String operationName, OperationDescriptor operation, ScriptItem input, CallListener listener, ScriptItem output, ScriptItem output2) throws ScriptException {      
       // Applies the same checks as runWithOutput to both outputs. The first failing check decides
       // which error is thrown.
       if(operationName == null && operation == null) {
          throw new ScriptException("rsb:call", OPERATION_REQUIRED_MESSAGE);
       }
       
       if(input == null) {
          input = new ItemWrapper(new ItemData());
       }
       
       if(output == null) {
          output = new ItemWrapper(new ItemData());
          ((ItemWrapper)output).setWritable(true);
       }
       
       if(output2 == null) {
          output2 = new ItemWrapper(new ItemData());
          ((ItemWrapper)output2).setWritable(true);
       }
       
       if(input instanceof ItemWrapper) {
          ItemWrapper rsbItem = (ItemWrapper)input;
          if(output instanceof ItemWrapper) {
             ItemWrapper output_rsbItem = (ItemWrapper)output;
             
             if(output2 instanceof ItemWrapper) {
                ItemWrapper output2_rsbItem = (ItemWrapper)output2;

                if(output_rsbItem.isWritable()) {
                   if(output2_rsbItem.isWritable()) {                   
                       CallListenerAdapter callback = new CallListenerAdapter(listener);

                       if(operationName != null) {
                          connection.call(operationName, rsbItem.getData(), callback, output_rsbItem.getData(), output2_rsbItem.getData());                      
                       }
                       else {
                          connection.call(operation, rsbItem.getData(), callback, output_rsbItem.getData(), output2_rsbItem.getData());
                       }
                   }
                   else {
                      throw new ScriptException("rsb:call", "Input item cannot be used as an output item for another operation.");
                   }                   
                }
                else {
                   throw new ScriptException("rsb:call", "Input item cannot be used as an output item for another operation.");
                }
                
             }
             else {
                throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
             }
          }
          else {
             throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
          }
       }
       else {
          throw new ScriptException("rsb:call", "The input item used with the call is not a valid RSSBus item.");           
       }
    }

    /**
     * Executes the operation and collects two outputs when finished. 
     */
    @Override
    public void runAsyncWithOutputs(String operationName, ScriptItem input, CallListener callback, ScriptItem output, ScriptItem output2)  throws ScriptException {
       // Non-null items must be ItemWrapper instances. Otherwise a cast below throws
       // ClassCastException before any writability check.
       if(operationName == null) {
          throw new ScriptException("rsb:callasync", OPERATION_REQUIRED_MESSAGE);
       }
       
       // Input Item
       ItemData inputData = null;
       if(input != null) {
          inputData = ((ItemWrapper)input).getData();
       }

       // Output Item
       ItemData outputData = null;
       if(output != null) {
          outputData = ((ItemWrapper)output).getData();
       }

       // Second Output Item
       ItemData output2Data = null;
       if(output2 != null) {
          output2Data = ((ItemWrapper)output2).getData();
       }

       // Writability is checked after the data is read but before the call, so a refused output
       // never reaches the runtime.
       if(output != null) {
          if(!((ItemWrapper)output).isWritable()) {
             throw new ScriptException("rsb:call", "Input item cannot be used as an output item for another operation.");                      
          }
       }

       if(output2 != null) {
          if(!((ItemWrapper)output2).isWritable()) {
             throw new ScriptException("rsb:call", "Input item cannot be used as an output item for another operation.");                      
          }
       }

       // Null items are passed on as null. No empty items are created on this path.
       connection.call(operationName, inputData, callback, outputData, output2Data);
       
    }

    /**
     * Clears the input item values at the path. 
     */
    @Override
    public void clearInputItem(String path) throws ScriptException {
       // Requires inputItem, which exists only when the runtime had input data or one was passed
       // in.
       inputItem.clear(path);
    }

    /**
     * Creates an input item for operation execution. 
     */
    @Override
    public ScriptItem createInputItem() {
       // New items are writable, so they can also serve as outputs of another call.
       ItemData item = new ItemData();
       ItemWrapper newItem = new ItemWrapper(item);
       newItem.setWritable(true);
       
       return newItem;
    }

    /**
     * Creates an empty writable input item; the non-null items of the array
     * are collected but not added to it. 
     */
    public ScriptItem createItemFromArray(ScriptItem[] items) throws ScriptException {
       // A null or empty array still yields an empty writable item.
       ItemData node = new ItemData();

       if(items != null) {             
          Vector arrayItems = new Vector();
       
          for(int i = 0; i < items.length; i++) {
             if(items[i] != null) {
                arrayItems.add(items[i]);               
             }
          }
       }

       ItemWrapper newItem = new ItemWrapper(node);
       newItem.setWritable(true);
       
       return newItem;
    }
    
    /**
     * Gets the runtime this caller works on. 
     */
    public ScriptRuntime getConnection() {
       return this.connection;
    }

    /**
     * Executes the operation and collects the output as an array when finished. 
     */
    @Override
    public ScriptItem[] callOperation(String operationName, ScriptItem input) throws ScriptException {
       // The call is tied to the path currently at the top of connection.scriptPaths.
       return invokeCore(new OperationCall(connection, (String) connection.scriptPaths.peek(), operationName), input, null);
    }

    /**
     * Executes the operation and collects the output as an array when finished. 
     */
    @Override
    public ScriptItem[] callOperationWithOutput(String operationName, ScriptItem input, ScriptItem output) throws ScriptException {
       return invokeCore(new OperationCall(connection, (String) connection.scriptPaths.peek(), operationName), input, output);
    }

    /**
     * Gets the values of the named output item. 
     */
    @Override
    public String getOutputValue(String path) throws ScriptException {
       // Reads outputItem, which is null when the runtime had no output data at construction.
       return outputItem.getValue(path);
    }

    /**
     * Gets the value of the named output item at the given index. 
     */
    @Override
    public String getOutputValueAt(String path, int index) throws ScriptException {
       return outputItem.getValue(path, index);
    }

    /**
     * Gets the number of values of the named output item. 
     */
    @Override
    public int getOutputLength(String path) throws ScriptException {
       return outputItem.getCount(path);
    }

    /**
     * Gets an object representing the output for this connection. 
     */
    @Override
    public ScriptItem getOutputItem() {
       return this.outputItem;
    }

    /**
     * Gets an object representing the aux input for this connection. 
     */
    @Override
    public ScriptItem getAuxItem() {
       return this.auxItem;
    }

    /**
     * Gets an object representing the input for this connection. 
     */
    @Override
    public ScriptItem getInputItem() {
       return this.inputItem;
    }
    
    /**
     * Resolves an RSSBus expression. 
     */
    @Override
    public String resolveExpression(String expr) throws ScriptException {
       // A null expression yields null without consulting the runtime.
       if(expr == null) {
          return null;
       }
       
       return ExpressionResolver.resolve(connection, expr);
    }

    /**
     * Pushes the contents of the input item to the callback and then clears it. 
     */
    @Override
    public void publishResults() throws ScriptException {
       // The callback is fixed at construction; without one, nothing can be pushed.
       if(callback == null) {
          throw new ScriptException("rsb:push", "Callback can't be null.");
       }
       
       try {
          ItemData toSend = inputItem.getData();
          
          // When the runtime's encodeOnPush option is set, the result of ItemData.encode is sent
          // instead of the raw data.
          if(connection.options.encodeOnPush) {
             toSend = ItemData.encode(toSend,  true);
          }
          
          callback.invoke(connection, toSend);
       }
       finally {
          // Clearing sits in finally, so the input item is emptied even when encoding or the
          // callback throws. Values staged for one push never carry into the next.
          clearInputItem("*");
       }
    }

    /**
     * Sets the title and description on the input item and pushes it. 
     */
    @Override
    public void publishFeed(String title, String description) throws ScriptException {
       // Both values are pushed with everything else on the input item and cleared afterwards.
       inputItem.put("rss:title", title);
       inputItem.put("rss:description", description);       
       publishResults();
    }

    /**
     * Sets a value on the input item. 
     */
    @Override
    public void setOutputValue(String path, String text) throws ScriptException {
       // Output values are staged on inputItem, which publishResults sends. outputItem is never
       // written here.
       inputItem.put(path, text);
    }

    /**
     * Sets a value on the input item at the given index. 
     */
    @Override
    public void setOutputValueIndexed(String path, String text, int index) throws ScriptException {
       // index selects which of the values at path is set.
       inputItem.put(path, text, index);
    }

    /**
     * Gets the attribute that matches the specified key. 
     */
    @Override
    public Object getAttribute(String key) {
       return connection.getAttribute(key);
    }

    /**
     * Gets the runtime attribute that matches the specified key. 
     */
    @Override
    public Object getRuntimeAttribute(String key) throws ScriptException {
       return connection.getRuntimeAttribute(key);
    }

    /**
     * Sets a runtime value available for use in expressions and other operations. 
     */
    @Override
    public void setAttribute(String key, Object value) throws ScriptException {
       connection.setAttribute(key, value);
    }

    /**
     * Executes the operation and collects the output as an array when finished. 
     */
    @Override
    public ScriptItem[] callOperationRef(OperationDescriptor operation, ScriptItem input) throws ScriptException {
       return invokeCore(new OperationCall(connection, (String) connection.scriptPaths.peek(), operation), input, null);
    }

    /**
     * Executes the operation and collects the output as an array when finished. 
     */
    @Override
    public ScriptItem[] callOperationRefWithOutput(OperationDescriptor operation, ScriptItem input, ScriptItem output) throws ScriptException {
       return invokeCore(new OperationCall(connection, (String) connection.scriptPaths.peek(), operation), input, output);
    }

    /**
     * Unlike the call paths, this always passes this caller's auxItem when present and returns the
     * runtime's results. Non-null input and output must be ItemWrapper instances.
     */
    private ScriptItem[] invokeCore(OperationCall call, ScriptItem input, ScriptItem output) throws ScriptException {
       // Input Item
       ItemData inputData = null;
       if(input != null) {
          inputData = ((ItemWrapper)input).getData();
       }

       // Output Item
       ItemData outputData = null;
       if(output != null) {
          outputData = ((ItemWrapper)output).getData();
       }

       // Aux Input Item
       ItemData auxData = null;
       if(auxItem != null) {
          auxData = auxItem.getData();
       }

       Vector arrayItems = connection.invoke(call, inputData, outputData, auxData);
       // Each returned ItemData is wrapped in a new ItemWrapper, not marked writable here. An
       // empty result gives an empty array.
       ScriptItem[] returnItems = new ScriptItem[arrayItems.size()];
       for(int x = 0; x < arrayItems.size(); x++) {
          returnItems[x] = new ItemWrapper((ItemData)arrayItems.get(x));
       }

       return returnItems;
    }
    
    @Override
    public ScriptTask createTask(OperationDescriptor operation, ScriptItem input) throws ScriptException {
       return new OperationTask(this, operation, input);
    }

    @Override
    public ScriptTask createTaskByName(String operationName, ScriptItem input) throws ScriptException {
       return new OperationTask(this, operationName, input);
    }
}
