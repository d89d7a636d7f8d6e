/*
 * Renders FreeMarker text templates held in strings against an optional map of values, using one
 * Configuration built when Spring initialises the bean. Rendering does not throw: a blank template
 * or any failure gives back the template text unchanged.
 */
package com.minevo.newretail.commons.util;

import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * 模版工具，使用freemarker渲染文本模板
 */
@Component("textTemplateTool")
public class TextTemplateTool implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(TextTemplateTool.class);

    private Configuration cfg;

    @Override
    public void afterPropertiesSet() throws Exception {
        final String encoding = "UTF-8";
        cfg = new Configuration();
        cfg.setDefaultEncoding(encoding);
        cfg.setClassForTemplateLoading(this.getClass(), "");
    }

    /**
     * 渲染模版
     */
    public String resolve(String template) {
        return resolve(template, null);
    }

    /**
     * 渲染模版，渲染失败时返回原模版
     */
    public String resolve(String template, Map<String, Object> extras) {
        if (StringUtils.isBlank(template)) {
            return template;
        }

        // Copying the extras into a new map lets a null map render against an empty model.
        final Map<String, Object> model = Maps.newHashMap();
        if (extras != null) {
            model.putAll(extras);
        }

        // 开始渲染数据
        try {
            // The template is parsed anew on each call, always under the same fixed name.
            Template t = new Template("templateName", new StringReader(template), cfg);
            Writer out = new StringWriter();
            t.process(model, out);
            return out.toString();
        } catch (Exception e) {
            // Any parse or render error is logged with its stack trace and the raw template is
            // returned, so unresolved placeholders can reach the output.
            log.error("", e);
            return template;
        }
    }

}
