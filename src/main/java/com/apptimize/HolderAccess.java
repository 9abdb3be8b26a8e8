package com.apptimize;

/**
 * Tag type that lets PairHolder's private constructor be reached from its package.
 */
final class HolderAccess {
}
