/*
 * Renders FreeMarker templates given as strings against a model, using one Configuration built at
 * startup.
 */
package com.minevo.newretail.commons.util;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class FreemarkerUtil implements InitializingBean {

    private Configuration templateConfig;

    @PostConstruct
    @Override
    public void afterPropertiesSet() throws Exception {
        String encoding = "UTF-8";
        templateConfig = new Configuration(Configuration.VERSION_2_3_23);
        templateConfig.setDefaultEncoding(encoding);
        templateConfig.setClassForTemplateLoading(FreemarkerUtil.class, "");
        // Numbers print without grouping and with up to six decimals, so 1234.5 renders as
        // "1234.5" rather than "1,234.5".
        templateConfig.setNumberFormat("0.######");
    }

    public String process(Object model, String templateContent) throws Exception {
        // Each call parses the template afresh under a random name; parse and render errors
        // propagate to the caller.
        Template t = new Template(IdWorker.get32UUID(), new StringReader(templateContent), templateConfig);
        Writer out = new StringWriter();
        t.process(model, out);
        return out.toString();
    }

}
