package com.norbetro.ydt

import apkmanager.stringen.v1.He4c3443d

internal fun isOpaqueNetworkContext(value: String): Boolean =
    value.length in 1..128 && value.all { char ->
        char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in He4c3443d._se_v1("").intern()
    }
