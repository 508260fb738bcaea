#!/bin/sh
# The site that the Galen suite is built for; Start reads the URL= line.
URL='http://localhost:8000'
