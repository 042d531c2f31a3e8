package com.galvedor.comm.session;

/**
 * A session's transaction manager, which sends the transactions of its session.
 */
public interface ISessionTransMgr {
}
