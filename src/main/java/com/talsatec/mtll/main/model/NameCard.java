package com.talsatec.mtll.main.model;

/** A CardInfo as the older group chat screen names it. */
public class NameCard extends CardInfo {
}
