package com.telvator.ironsource;

public final class R {
}
