package com.quamevio.bastion.database

/** Kinds of entity an emergency pin can refer to. */
enum class EmergencyPinKind {
    DOCUMENT,
    LOCATION,
    APP,
    ANNOTATION,
    ANNOTATION_LAYER
}
