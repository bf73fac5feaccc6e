/*
 * Declares the MediaProcessor class, which has no properties, methods or constructor parameters.
 */
package com.example.oriondating.libs

class MediaProcessor
