package com.talsatec.mtll.main.model;

public class NameCard {
}
