package com.talsatec.mtll.data.model;

public class TemplateItem {
}
