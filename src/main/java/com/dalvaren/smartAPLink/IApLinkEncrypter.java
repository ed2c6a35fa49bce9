/*
 * Contract for two-way string encryption; either direction may throw any exception.
 */
package com.dalvaren.smartAPLink;

public interface IApLinkEncrypter {
    String encrypt(String encryptText) throws Exception;

    String decrypt(String decryptText) throws Exception;
}
