package com.brinodex.btlib.session;

// Handed to the native session, which calls back into the implementing object.
interface NativeCallbacks {}
