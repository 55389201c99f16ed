package com.talsatec.mtll.main.model;

public class ContactItem {
}
