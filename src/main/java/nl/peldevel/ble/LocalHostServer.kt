package nl.peldevel.ble

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.peldevel.ble.connection.Connection
import nl.peldevel.ble.connection.ConnectionStatus
import nl.peldevel.ble.connection.ConnectionStatusListener
import nl.peldevel.ble.connection.ReceiveListener
import timber.log.Timber

class LocalHostServer private constructor(private val port: Int) : Connection {
    companion object {
        private val pool: MutableMap<Int, LocalHostServer> = hashMapOf()

        internal fun removeFromPool(port: Int) {
            pool.remove(port)
        }

        @JvmStatic
        fun getLocalHostServer(port: Int): LocalHostServer {
            if (pool.containsKey(port)) {
                return pool[port]!!
            }

            return LocalHostServer(port)
                .also { pool[port] = it }
        }
    }

    private lateinit var serverSocket: ServerSocket
    private val receiveListeners = hashSetOf<ReceiveListener>()
    private val connectionStatusListeners = hashSetOf<ConnectionStatusListener>()

    override var connectionStatus = ConnectionStatus.DISCONNECTED
        set(value) {
            field = value
            Timber.d("connectionstatus is ${value.name}")
            connectionStatusListeners.forEach { it.onConnectionStatusChange(value) }
        }

    private val sendQueue = mutableListOf<ByteArray>()

    fun start() {
        GlobalScope.launch(Dispatchers.IO) {
            val address = InetAddress.getByName("")
            serverSocket = ServerSocket()
            serverSocket.reuseAddress = true
            serverSocket.bind(InetSocketAddress(address, port))

            connectionStatus = ConnectionStatus.CONNECTED

            while (connectionStatus == ConnectionStatus.CONNECTED) {
                try {
                    Timber.i("Waiting for client to connect")
                    val client = serverSocket.accept()
                    Timber.i("Client connected")

                    launch(Dispatchers.IO) {
                        val inputStream = client.getInputStream()
                        val outputStream = client.getOutputStream()

                        launch(Dispatchers.IO) {
                            try {
                                while (!client.isClosed) {
                                    doWrites(outputStream)
                                }
                            } catch (e: IOException) {
                                Timber.w(e.localizedMessage)
                                client.close()
                            }
                        }

                        launch(Dispatchers.IO) {
                            try {
                                while (!client.isClosed) {
                                    doReads(inputStream, client)
                                }
                            } catch (e: IOException) {
                                Timber.w(e.localizedMessage)
                                client.close()
                            }
                        }
                    }
                } catch(e: SocketException) {
                    Timber.w("SocketException while waiting for client connection, was the Socket closed in the meantime?")
                    Timber.w(e.localizedMessage)
                    continue
                }
            }
        }
    }

    fun stop() {
        if (!this::serverSocket.isInitialized) {
            throw RuntimeException("LocalHostServer is not initialized")
        }
        serverSocket.close()
    }

    private fun doWrites(outputStream: OutputStream) {
        synchronized(sendQueue) {
            if (sendQueue.isNotEmpty()) {
                val bytes = sendQueue.removeAt(0)
                Timber.d("<-- Write to STL: %s", bytes.toHexString())
                outputStream.write(bytes)
            }
        }
    }

    private fun doReads(inputStream: InputStream, client: Socket) {
        val buffer = ByteArray(1024)
        val read = inputStream.read(buffer)
        if (read > 0) {
            val bytes = buffer.copyOfRange(0, read)
            Timber.d("--> Received from STL: %s", bytes.toHexString())
            if (checkCanNodeUpgrade(bytes, 1)) {
                Timber.w("Warning: Hardcoded UPGRADE_NODE_CHANNEL auth level: 1")
            } else if (checkCanNodeUpgrade(bytes, 2)) {
                Timber.w("Warning: Hardcoded UPGRADE_NODE_CHANNEL auth level: 2")
            } else if (checkCanNodeUpgrade(bytes, 3)) {
                Timber.w("Warning: Hardcoded UPGRADE_NODE_CHANNEL auth level: 3")
            } else if (checkCanNodeUpgrade(bytes, 4)) {
                Timber.w("Warning: Hardcoded UPGRADE_NODE_CHANNEL auth level: 4")
            } else if (checkCanNodeUpgrade(bytes, 5)) {
                Timber.w("Warning: Hardcoded UPGRADE_NODE_CHANNEL auth level: 5")
            } else {
                receiveListeners.forEach { it.onReceive(bytes) }
            }
        } else if (read == -1) {
            Timber.v("--> Received -1, socket closed")
            client.close()
        } else {
            Timber.v("--> Received %d bytes", read)
        }
    }

    // Answers known upgrade requests directly with a hardcoded reply
    private fun checkCanNodeUpgrade(message: ByteArray, authLevel: Byte): Boolean {
        return when {
            message.contentEquals(byteArrayOf())
                -> { send(byteArrayOf()); true }
            message.contentEquals(byteArrayOf())
                -> { send(byteArrayOf()); true }
            message.contentEquals(byteArrayOf())
                -> { send(byteArrayOf()); true }
            message.contentEquals(byteArrayOf())
                -> { send(byteArrayOf()); true }
            message.contentEquals(byteArrayOf())
                -> { send(byteArrayOf()); true }
            else -> false
        }
    }

    override fun send(data: ByteArray) {
        if (!this::serverSocket.isInitialized) {
            throw RuntimeException("LocalHostServer is not started")
        }

        if (data.isEmpty()) {
            return
        }

        synchronized(sendQueue) {
            sendQueue.add(data)
        }
    }

    override fun disconnect() {
        when (connectionStatus) {
            ConnectionStatus.DISCONNECTING,
            ConnectionStatus.DISCONNECTED -> {
                return
            }
            else -> {
                connectionStatus = ConnectionStatus.DISCONNECTING
                stop()

                removeFromPool(port)

                connectionStatus = ConnectionStatus.DISCONNECTED
            }
        }
    }

    override fun connect() {
        when (connectionStatus) {
            ConnectionStatus.CONNECTING,
            ConnectionStatus.CONNECTED -> {
                return
            }
            else -> {
                connectionStatus = ConnectionStatus.CONNECTING
                start()
            }
        }
    }

    override fun addConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        this.connectionStatusListeners.add(connectionStatusListener)
    }

    override fun removeConnectionStatusListener(connectionStatusListener: ConnectionStatusListener) {
        this.connectionStatusListeners.remove(connectionStatusListener)
    }

    override fun addReceiveListener(receiveListener: ReceiveListener) {
        this.receiveListeners.add(receiveListener)
    }

    override fun removeReceiveListener(receiveListener: ReceiveListener) {
        this.receiveListeners.remove(receiveListener)
    }
}
