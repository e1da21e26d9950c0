package com.renratia.lifeshop.model

/**
 * A store receipt's payload: AmazonPayload or GooglePayload (PayloadAdapter maps it to PayloadJson).
 */
sealed class Payload
