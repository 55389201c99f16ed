package com.talsatec.mtll.model;

public class CategoryItem {
}
