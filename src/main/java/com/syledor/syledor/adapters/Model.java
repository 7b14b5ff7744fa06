package com.syledor.syledor.adapters;

import java.io.Serializable;

/**
 * Element type of RideSession's chats list; RideSession is Serializable, so this is too.
 */
public class Model implements Serializable {
}
