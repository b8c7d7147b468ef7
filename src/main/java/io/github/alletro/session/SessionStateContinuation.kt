package io.github.alletro.session
