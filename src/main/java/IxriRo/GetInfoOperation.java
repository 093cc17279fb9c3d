package IxriRo;

import java.io.File;

public class GetInfoOperation implements FeedSource {

    @Override
    public String getUsageXml() {
        // The usage XML declares the inputs that execute reads (name, info_xml, type, mask,
        // assembly, rsbscript) and the outputs that describe each attribute.
        return "<rsb:info desc='Gets the usage information for an operation.' treatas='list'><ns prefix='info' name='http://www.vendor.example/ns?RsbOps/v2/'/><input name=name desc='Name of the operation.' required='true'/><input name=info_xml desc='If info_xml is specified the operation simply generates a feed out of it.' default='' style='multi-line'/><input name=type desc='The type of attributes to list.' default=all value='all, input, output, namespace'/><input name=mask desc='List only the attributes whose name matches to the specified mask.' default='*'/><input name=assembly desc='The name of the assembly to probe for the specified operation.'/><input name=rsbscript desc='If rsbscript is specified the operation simply parse info of it.' default='' style='multi-line'/><output name=name desc='The name of the input or output attribute.'/><output name=type desc='The type of the attribute - input or output.'/><output name=description desc='Brief text describing the attribute.'/><output name=source desc='An optional profile element from which the input value may be read.'/><output name=req desc='If the attribute is required or not - only for input attributes.'/><output name=def desc='The default for an input attribute if specified.'/></rsb:info>";  
    }
    
    @Override
    public void execute(ExecutionContext3 context) throws EngineException {
        
        ExecutionContext hc = ((RuntimeContext)context).getExecutionContext();
        
        int style = ScriptDefinition.ALL_ATTRIBUTES;
        String name = context.getAttribute("name"), assembly;
        
        // A stored definition is written as it is, and type and mask are ignored.
        if (context.getObject("info:" + name) != null){
            ScriptDefinition info = (ScriptDefinition) context.getObject("info:" + name);
            info.writeTo(hc);
            return;
        }
        
        String type = context.getAttribute("type");
        assembly = context.getAttribute("assembly");
        
        String compiledName = name;
        String infoXml = context.getAttribute("info_xml");
        String rsbScript = context.getAttribute("rsbscript");
        CompiledScript compiled;
        
        // Any type other than input, output or namespace, including the default all, keeps the
        // all-attributes style.
        if (type.toLowerCase().equals("input"))
            style = ScriptDefinition.INPUT_ATTRIBUTES;
        else if (type.toLowerCase().equals("output"))
            style = ScriptDefinition.OUTPUT_ATTRIBUTES;
        else if (type.toLowerCase().equals("namespace"))
            style = ScriptDefinition.NAMESPACE_ATTRIBUTES;
        
        // An inline rsbscript takes precedence; the database is read only when rsbscript is empty.
        // This path applies the mask but not the style.
        if (name.startsWith("database://") || !StringUtils.isNullOrEmpty(rsbScript)) {
            
            String script = rsbScript;
            
            if (StringUtils.isNullOrEmpty(script))
                script = FeedUtils.loadDatabaseScript(hc, name.substring("database://".length()));
            
            // If no script text is found, execution falls through to the info XML and registry
            // lookups with the name unchanged.
            if (!StringUtils.isNullOrEmpty(script)) {
                ScriptFile scriptFile = new ScriptFile(null);                
                scriptFile.parse(null, name, script, null, null);
                
                ScriptDefinition info = scriptFile.script.getInfo();
                info.setMask(context.getAttribute("mask"));
                info.writeTo(hc);

                return;
            }
        } else if (name.startsWith("compiled://")) {
            name = name.substring("compiled://".length());
            compiledName = name;
        }
        
        // Explicit info XML is wrapped in a definition named after the operation and written
        // without any lookup.
        if (infoXml != null && infoXml.length() != 0) {
            ScriptDefinition info = new ScriptDefinition(null, compiledName);
            info.setAttributeType(style);
            info.setMask(context.getAttribute("mask"));
            info.setInfoXml(infoXml);
            info.writeTo(hc);
        } else {

            // Try to find a registered operation.
            OperationDescriptor desc = null;
            
            // With an assembly, only that assembly is searched, by the lowercased name, and
            // aliases are not resolved.
            if (assembly != null && assembly.length() != 0) {
                OperationRegistry registry = new OperationRegistry();

                String path = OperationRegistry.resolveAssemblyPath(hc, assembly);
                registry.loadAssembly(new File(path));
                
                desc = registry.find(name.toLowerCase());
            } else {
                OperationRegistry registry = new OperationRegistry();
                // Assure initialized
                registry.initialize(hc);
                // Check for alias
                String alias = OperationAliases.resolve(name);
                // An alias replaces the name before lowercasing. The prefixed form is looked up
                // first and the bare lowercased name second.
                if (alias != null)
                    name = alias;
                name = name.toLowerCase();
                // With namespace.
                desc = registry.find("rssbus." + name);
                // Without
                if (null == desc)
                    desc = registry.find(name);
            }
            
            if (desc != null) {
                // The definition is named with compiledName, which is taken before alias
                // resolution and lowercasing, while its XML comes from the registered class.
                ScriptDefinition info = 
                    new ScriptDefinition(null, compiledName);
                info.setAttributeType(style);
                info.setMask(context.getAttribute("mask"));
                info.setInfoXml(loadInfoXml(desc));
                info.writeTo(hc);
                
                return;
            }
            
            // Not a registered operation: try it as an RSBScript operation.
            String scriptPath = FeedUtils.resolveScriptPath(hc, compiledName);
            String sName = FeedUtils.getScriptName(scriptPath);
            if (FeedUtils.isNullOrEmpty(sName)) {
                sName = scriptPath;
            }
            
            // Attempt to retrieve a compiled script from the cache
            String fullname = NameUtils.getNamespace(sName) + "." + NameUtils.getName(sName);            
                        
            // The cached compiled script is used only when the cache lookup finds the entry and
            // the entry holds a parsed script; otherwise the file is loaded below.
            if (hc.getCache().find(fullname, 5) != null) {      
                compiled = hc.getCompiledScript(fullname);
                if (compiled != null && compiled.getScript() != null) {
                    ScriptDefinition info = compiled.getScript().getInfo();
                    // A script without info is reported as an error instead of falling through to
                    // the file load.
                    if (info == null) {
                        throw new EngineException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
                    }                    
                    info.setAttributeType(style);
                    info.setMask(context.getAttribute("mask"));                                
                    info.writeTo(hc);

                    return;
                }
            }
            
            try {
                // Load the script file directly.
                ScriptFile si = new ScriptFile(scriptPath);
                si.load();
                
                // A file that yields no script produces no output and no error.
                if (si.script == null)
                    return;

                ScriptDefinition info = si.script.getInfo();
                if (info == null) {
                    throw new EngineException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info.");
                }
                info.setAttributeType(style);
                info.setMask(context.getAttribute("mask"));
                info.writeTo(hc);
            } catch (Throwable th) {
                // EngineExceptions, including the missing-info error, pass through unchanged; any
                // other failure becomes a generic not-found error.
                if (th instanceof EngineException)
                    throw (EngineException) th;
                throw new EngineException("rsb:getinfo", "Operation " + name + " was not found or it does not define Info.");
            }
        }
    }
    
    /**
     * Instantiates the registered class by name and asks it for its usage XML. Any failure, such
     * as a missing class or one that is not a FeedSource, becomes an EngineException naming the
     * class.
     */
    private String loadInfoXml(OperationDescriptor desc) throws EngineException {
        
        //
        // Instantiate the operation and read its usage XML.
        //
        try {
            Class cl = Class.forName(desc.getClassName());
            FeedSource op = (FeedSource)ExtensionLoader.instantiate(cl);
            
            return op.getUsageXml();
        } catch (Throwable th) {
            throw new EngineException("rsb:getinfo", "Could not load operation "+desc.getClassName());
        }
    }
}
