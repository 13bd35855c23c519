package com.quamevio.bastion.database

/**
 * Slim projection for [AnnotationDao.createdTimes] — id + created_at only, no geometry payload.
 */
data class AnnotationCreatedAt(val id: String, val createdAt: Long)
