package com.talsatec.mtll.model.template;

public class TemplateItem {
}
