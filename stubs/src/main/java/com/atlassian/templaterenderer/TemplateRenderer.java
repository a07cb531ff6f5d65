// Stand-in for the TemplateRenderer: only the members the add-on calls.
package com.atlassian.templaterenderer;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
