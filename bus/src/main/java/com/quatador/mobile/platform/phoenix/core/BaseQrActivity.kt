package com.quatador.mobile.platform.phoenix.core

/** The base of the QR sign-in's screens. */
open class BaseQrActivity : BaseActivity()
