package it.ies.mdbdroid.customizations.taski;

public class Vie {
}
