package com.yahoo.uda.yi13n.internal;

/** What a data provider hands its observers: one snapshot of its data. */
public abstract class DataCapsuleBase {
}
