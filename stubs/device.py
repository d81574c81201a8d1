#!/usr/bin/env python3
"""Stand-in for the device at the other end of the serial line (the real one is not available here).

Opens a pseudo-terminal and prints its path, which the program's "connect" window opens by path.
Every frame ^payload$ that arrives is printed and acknowledged with ^/received payload$.
Every line typed on standard input is sent to the program as a frame ^line$.
"""
import os
import pty
import select
import tty

master, slave = pty.openpty()
tty.setraw(slave)  # no echo or line editing until the program sets the port up itself
print(os.ttyname(slave), flush=True)

inputs = [master, 0]
buffer = typed = b''
while True:
    for source in select.select(inputs, [], [])[0]:
        if source == 0:
            chunk = os.read(0, 4096)
            if not chunk:
                inputs.remove(0)
            typed += chunk
            while b'\n' in typed:
                line, _, typed = typed.partition(b'\n')
                os.write(master, b'^' + line + b'$')
            continue
        buffer += os.read(master, 4096)
        while b'$' in buffer:
            frame, _, buffer = buffer.partition(b'$')
            if b'^' not in frame:
                continue
            payload = frame[frame.rindex(b'^') + 1:]
            print('got:', payload.decode(errors='replace'), flush=True)
            os.write(master, b'^/received ' + payload + b'$')
