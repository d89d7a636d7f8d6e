/*
 * Springfox model-property plugin that declares support for every documentation type, while apply
 * leaves each property unchanged.
 */
package com.minevo.newretail.commons.swagger;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.schema.ModelPropertyBuilderPlugin;
import springfox.documentation.spi.schema.contexts.ModelPropertyContext;

public class CodedEnumPropertyPlugin implements ModelPropertyBuilderPlugin {
    public void apply(ModelPropertyContext context) {
    }

    public boolean supports(DocumentationType documentationType) {
        return true;
    }
}
