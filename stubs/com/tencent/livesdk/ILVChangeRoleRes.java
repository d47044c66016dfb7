/*
 * Stand-in for the Tencent live SDK (com.tencent.livesdk): the answer of a role change.
 */
package com.tencent.livesdk;

public class ILVChangeRoleRes {
}
