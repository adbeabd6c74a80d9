package it.ies.mdbdroid.customizations.leoplan;

public class PlanRisorse {
}
