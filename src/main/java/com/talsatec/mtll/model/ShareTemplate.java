package com.talsatec.mtll.model;

import com.talsatec.mtll.data.model.TemplateItem;

/** A template of the share lists (the same list also holds plain TemplateItems). */
public class ShareTemplate extends TemplateItem {
}
